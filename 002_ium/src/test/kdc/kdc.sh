#!/bin/sh
# Makes an MIT Kerberos realm in DIR (Debian packages krb5-kdc, krb5-admin-server; no root needed) with a
# service principal, its keytab (DIR/service.keytab) and a user, then runs the KDC in the foreground on
# 127.0.0.1:PORT (UDP and TCP). Clients use KRB5_CONFIG=DIR/krb5.conf.
# Usage: kdc.sh DIR PORT REALM SERVICE_PRINCIPAL SERVICE_PASSWORD USER USER_PASSWORD
set -e
DIR=$1 PORT=$2 REALM=$3 SERVICE=$4 SERVICE_PW=$5 USER=$6 USER_PW=$7
mkdir -p "$DIR"
rm -f "$DIR"/principal* "$DIR"/stash "$DIR"/service.keytab
cat > "$DIR/krb5.conf" <<CONF
[libdefaults]
 default_realm = $REALM
 dns_lookup_kdc = false
 dns_lookup_realm = false
 rdns = false
 dns_canonicalize_hostname = false
[realms]
 $REALM = {
  kdc = 127.0.0.1:$PORT
 }
[domain_realm]
 127.0.0.1 = $REALM
CONF
cat > "$DIR/kdc.conf" <<CONF
[kdcdefaults]
 kdc_listen = 127.0.0.1:$PORT
 kdc_tcp_listen = 127.0.0.1:$PORT
[realms]
 $REALM = {
  database_name = $DIR/principal
  key_stash_file = $DIR/stash
  acl_file = $DIR/kadm5.acl
  supported_enctypes = aes256-cts-hmac-sha1-96:normal aes128-cts-hmac-sha1-96:normal
 }
[logging]
 kdc = FILE:$DIR/kdc.log
CONF
: > "$DIR/kadm5.acl"
export KRB5_CONFIG="$DIR/krb5.conf" KRB5_KDC_PROFILE="$DIR/kdc.conf"
kdb5_util -r "$REALM" create -s -P "master-$$" > /dev/null
kadmin.local -r "$REALM" -q "addprinc -pw $SERVICE_PW $SERVICE" > /dev/null 2>&1
kadmin.local -r "$REALM" -q "addprinc -pw $USER_PW $USER" > /dev/null 2>&1
kadmin.local -r "$REALM" -q "ktadd -norandkey -k $DIR/service.keytab $SERVICE" > /dev/null
echo "KDC 127.0.0.1:$PORT realm $REALM"
exec krb5kdc -n -r "$REALM"
