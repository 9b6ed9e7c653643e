#!/usr/bin/env bash
# The project's one entry point.
#   bash run.sh test    builds the app and runs every test (installs what a fresh machine lacks)
#   bash run.sh start   builds, starts the stand-in servers and runs the app from its start under
#                       Robolectric; prints the screen's text and writes target/screen.png
set -euo pipefail
cd "$(dirname "$0")"
export JAVA_HOME=/usr/lib/jvm/temurin-25-jdk-amd64
if ! command -v aapt2 >/dev/null || [[ ! -f /usr/share/android-framework-res/framework-res.apk ]]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi
case "${1:-test}" in
  test)  mvn -B -ntp test ;;
  start) mvn -B -ntp -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dsurefire.redirect=false ;;
  *) echo "usage: bash run.sh test|start" >&2; exit 2 ;;
esac
