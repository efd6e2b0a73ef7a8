# Test helper: loads the test data into a freshly provisioned test domain, before it starts.
# Usage: testdomain_data.py PROVISION_DIR USER_PASSWORD CERTIFICATE_FILE
import base64
import sys

from samba.auth import system_session
from samba.param import LoadParm
from samba.samdb import SamDB

folder, password, certificate = sys.argv[1:4]
lp = LoadParm()
lp.load(folder + "/etc/smb.conf")
db = SamDB(url=folder + "/private/sam.ldb", session_info=system_session(), lp=lp)
base = str(db.domain_dn())


def user(name, given, surname, **extra):
    db.newuser(name, password, useusernameascn=True, givenname=given, surname=surname, **extra)
    return "CN=%s,CN=Users,%s" % (name, base)


def modify(dn, **attributes):
    lines = ["dn: " + dn, "changetype: modify"]
    for name, value in attributes.items():
        lines += ["replace: " + name, name + (":: " if name == "userCertificate" else ": ") + value, "-"]
    db.modify_ldif("\n".join(lines) + "\n")


alice = user("alice", "Alice", "Adams", mailaddress="alice@corp.example.test")
with open(certificate, "rb") as f:
    modify(alice, userCertificate=base64.b64encode(f.read()).decode())
user("bob", "Bob", "Brown")
user("carol", "Carol", "Clark")
modify(user("dave", "Dave", "Davis"), displayName="Sam Smith")
modify(user("erin", "Erin", "Evans"), displayName="Sam Smith")
user("dis", "Disabled", "Person")
db.disable_account("(sAMAccountName=dis)")
modify(user("cindy", "Cindy", "Custom"), userPrincipalName="cindy.custom.principal.name@custom.example")
modify(user("longupn", "Lon", "Gupn"), userPrincipalName="a.very.long.principal.name@corp.example.test")
db.newuser("svc", password, useusernameascn=True)
members = [user("m%02d" % i, "Member", "M%02d" % i) for i in range(1, 8)]

for group in ["staff", "devs", "big"]:
    db.newgroup(group)
db.add_remove_group_members("staff", ["alice", "bob", "devs"], add_members_operation=True)
db.add_remove_group_members("devs", ["carol", "dave", "staff"], add_members_operation=True)
db.add_remove_group_members("big", ["m%02d" % i for i in range(1, 8)], add_members_operation=True)
# Distinguished names with an escaped comma, which a filter that holds them must escape.
owl = user("owl", "Night", "Owl")
db.newgroup("nightops")
db.add_remove_group_members("nightops", ["owl"], add_members_operation=True)
db.rename(owl, "CN=Owl\\, Night,CN=Users," + base)
db.rename("CN=nightops,CN=Users," + base, "CN=night\\, ops,CN=Users," + base)

# The veth link's networks; the IPv6 link-local one lies in a site of its own.
db.add_ldif("""dn: CN=192.0.2.0/24,CN=Subnets,CN=Sites,CN=Configuration,%(base)s
objectClass: subnet
siteObject: CN=Default-First-Site-Name,CN=Sites,CN=Configuration,%(base)s

dn: CN=Site-Six,CN=Sites,CN=Configuration,%(base)s
objectClass: site

dn: CN=fe80::/64,CN=Subnets,CN=Sites,CN=Configuration,%(base)s
objectClass: subnet
siteObject: CN=Site-Six,CN=Sites,CN=Configuration,%(base)s
""" % {"base": base})

# A domain that trusts this one, as the dynamic accept list reads it.
db.add_ldif("""dn: CN=trusted.example.test,CN=System,%s
objectClass: trustedDomain
trustPartner: trusted.example.test
flatName: TRUSTED
trustDirection: 1
trustType: 2
trustAttributes: 0
securityIdentifier: S-1-5-21-1-2-3
""" % base)
