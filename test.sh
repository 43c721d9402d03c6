#!/bin/sh
# Builds every bundle and runs the tests inside the running program (see tests/).
# Starts Xvfb itself when DISPLAY is unset.
set -e
cd "$(dirname "$0")"
mvn -B -q package
if [ -z "$DISPLAY" ]; then
  Xvfb :77 -screen 0 1280x800x24 >/dev/null 2>&1 &
  XVFB=$!
  trap 'kill $XVFB' EXIT
  export DISPLAY=:77
  sleep 2
fi
./run.sh -application org.fenbevo.tests.application -nosplash
