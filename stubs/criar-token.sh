#!/usr/bin/env bash
# Stand-in for the user's smart card: a SoftHSM2 token (Debian package softhsm2), a real PKCS#11
# token in software. Makes, in FOLDER, its own softhsm2.conf and token directory, a token with the
# user PIN given, and one RSA key pair with a self-signed certificate for each NAME.
# Usage: bash stubs/criar-token.sh FOLDER PIN NAME...
# Prints the SOFTHSM2_CONF value to export; the program's library is /usr/lib/softhsm/libsofthsm2.so.
set -euo pipefail
[ $# -ge 3 ] || { echo "uso: $0 PASTA PIN NOME..." >&2; exit 2; }
dir=$(realpath -m "$1"); pin=$2; shift 2
rm -rf "$dir"; mkdir -p "$dir/tokens"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$dir" > "$dir/softhsm2.conf"
export SOFTHSM2_CONF="$dir/softhsm2.conf"
softhsm2-util --init-token --free --label assinador --so-pin "$pin" --pin "$pin" > /dev/null
printf 'name = SoftHSM\nlibrary = /usr/lib/softhsm/libsofthsm2.so\n' > "$dir/pkcs11.cfg"
for name in "$@"; do
    keytool -genkeypair -alias "$name" -keyalg RSA -keysize 2048 -sigalg SHA256withRSA \
        -dname "CN=$name" -validity 3650 -keystore NONE -storetype PKCS11 \
        -addprovider SunPKCS11 -providerArg "$dir/pkcs11.cfg" -storepass "$pin"
done
echo "export SOFTHSM2_CONF=$SOFTHSM2_CONF"
