#!/bin/bash
# README's test command: installs what a fresh machine lacks, builds and runs the tests.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res
fi
# merged classes of the support-library AARs (Maven puts no AAR on a class path)
mvn -B -q -f build/android-aars/pom.xml install
mvn -B test
