#!/bin/bash
# Writes CONF_DIR/config.ini: every jar of PLUGINS_DIR and the extra bundle jars installed, the few that must start early
# started. Usage: mkconfig.sh PLUGINS_DIR CONF_DIR [extra bundle jars...]
P=$1; C=$2; shift 2
mkdir -p "$C"
entries=()
for j in "$P"/*.jar "$@"; do
  b=$(basename "$j")
  case "$b" in org.eclipse.osgi-[0-9]*|org.eclipse.equinox.launcher-*) continue;; esac
  case "$b" in
    org.eclipse.equinox.common-*|org.apache.felix.scr-*|org.eclipse.equinox.event-*) s="@2:start";;
    org.eclipse.core.runtime-*) s="@start";;
    *) s="";;
  esac
  entries+=("reference:file:$(readlink -f "$j")$s")
done
{
  echo "osgi.bundles=$(IFS=,; echo "${entries[*]}")"
  echo "osgi.bundles.defaultStartLevel=4"
  echo "osgi.framework=file:$(readlink -f "$P"/org.eclipse.osgi-[0-9]*.jar)"
  echo "eclipse.application=org.eclipse.ui.ide.workbench"
  echo "osgi.configuration.cascaded=false"
  echo "osgi.checkConfiguration=true"
} > "$C/config.ini"
