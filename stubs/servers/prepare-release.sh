#!/bin/bash
# Prepares this machine for the release of classes and deploy-units (LabReleaseManager, UpdateFECConfigurationJob):
# the group fesa that delivered files get (install -g fesa), and the GSI delivery tree under /common as the code names
# it, writable by the members of fesa. The framework's configuration files of each version go to
# /common/export/fesa/global/etc/fesa/<version>; stand-in environment scripts of the FEC start go to
# /common/export/nfsinit/global. Run it as root; the optional argument is a user to add to fesa.
# Running it again changes nothing.
set -euo pipefail
cd "$(dirname "$0")/../.."
FRAMEWORK=stubs/fesa-framework/fesa-fwk

getent group fesa >/dev/null || groupadd fesa
if [ -n "${1:-}" ]; then usermod -a -G fesa "$1"; fi

mkdir -p /common/export/fesa/fesa-equipment /common/export/fesa/local /common/export/fesa/global/etc/fesa \
         /common/export/nfsinit/global /common/fesadata/data /common/usr/fesa/htdocs/fex \
         /common/usr/fesa/binary-repository/deploy-units
for version in "$FRAMEWORK"/*/; do
    etc=/common/export/fesa/global/etc/fesa/$(basename "$version")
    mkdir -p "$etc"
    cp "$version"resourcesGSI/* "$version"resources/* "$etc"/
done
for script in fesa_64bit_pro_environment fesa_64bit_dev_environment; do
    for variant in "" _noRT; do
        f=/common/export/nfsinit/global/$script$variant
        [ -f "$f" ] || printf '# Stand-in for the FESA environment script %s of the FEC start.\n' "$script$variant" > "$f"
    done
done
chgrp -R fesa /common
chmod -R g+w /common
find /common -type d -exec chmod g+s {} +
