#!/bin/bash
# The start: runs the PC stand-in (stubs/pc/PcStandIn.java) in its own network namespace and the app under
# Robolectric (StartApp: App and the launcher activity LinkActivity, Wi-Fi connected, discovery pointed at
# the stand-in, permissions granted); prints what LinkActivity lists, then ends. Run as root.
# Extra arguments go to Maven (e.g. -o, -Dbuild.dir=...).
cd "$(dirname "$0")/../.." || exit 1
exec mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false "$@"
