#!/bin/sh
# Starts the program: writes config.ini from the bundles in product/target/plugins and launches
# Equinox through org.eclipse.equinox.launcher. Build first with `mvn -B package`.
# Usage: ./run.sh [workbook file] [-application <id>] [other Eclipse args...]  (JVM options via JAVA_OPTS)
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
PLUGINS="$HERE/product/target/plugins"
WORK=${WORK:-$(mktemp -d "${TMPDIR:-/tmp}/fenbevo-run.XXXXXX")}
CONF="$WORK/configuration"
mkdir -p "$CONF"

bundles=""
for j in "$PLUGINS"/*.jar; do
  case "$(basename "$j")" in
    org.eclipse.osgi-[0-9]*)              continue ;;        # the framework itself
    org.eclipse.equinox.launcher-[0-9]*)  continue ;;        # the launcher (not a bundle to install)
    org.eclipse.equinox.common-[0-9]*)    s="@2:start" ;;
    org.apache.felix.scr-[0-9]*)          s="@2:start" ;;    # Declarative Services (e4 needs it)
    org.eclipse.equinox.event-[0-9]*)     s="@2:start" ;;    # EventAdmin (e4 IEventBroker)
    org.eclipse.core.runtime-[0-9]*)      s="@start" ;;      # starts the application container
    *)                                    s="" ;;            # installed only; lazy activation
  esac
  bundles="$bundles${bundles:+,}reference:file:$j$s"
done

cat > "$CONF/config.ini" <<INI
osgi.bundles=$bundles
osgi.bundles.defaultStartLevel=4
eclipse.application=org.fenbevo.ui.application
INI

# The icon search service stand-in (stubs/iconfinder) on a free port of 127.0.0.1 for as long as the
# program runs; the host's link helper finds it through the setting org.fenbevo.core.net.url.
ICONS_JAR="$HERE/stubs/iconfinder/target/iconfinder-stub.jar"
if [ -f "$ICONS_JAR" ]; then
  java -Djava.awt.headless=true -jar "$ICONS_JAR" "$HERE/stubs/iconfinder/icons" --port-file "$WORK/iconservice.port" --watch $$ &
  i=0
  while [ ! -s "$WORK/iconservice.port" ] && [ $i -lt 40 ]; do sleep 0.25; i=$((i + 1)); done
  JAVA_OPTS="$JAVA_OPTS -Dorg.fenbevo.core.net.url=http://127.0.0.1:$(cat "$WORK/iconservice.port")"
fi

# -Dosgi.framework: Maven names the jar org.eclipse.osgi-<version>.jar, which the launcher does not search for.
# -DclearPersistedState: the workbench reads the switch from this property too; as an argument it would
# reach the application's arguments ahead of the caller's.
exec java -Dosgi.framework="file:$(ls "$PLUGINS"/org.eclipse.osgi-[0-9]*.jar)" -DclearPersistedState=true $JAVA_OPTS \
  -jar "$PLUGINS"/org.eclipse.equinox.launcher-[0-9]*.jar \
  -configuration "$CONF" -data "$WORK/workspace" -consoleLog -clean "$@"
