#!/usr/bin/env bash
# Run by the build (mvn generate-resources): the Android resource package, the classes of the AARs,
# and the feed server's key, trust store and hosts file (see README.md).
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target/classes target/test-classes

aapt package -f -M src/main/AndroidManifest.xml -S src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk -F target/poem-widget.ap_
test -s target/poem-widget.ap_

# The classes.jar of each AAR: the main ones beside the main classes, the test-only ones beside the tests.
unpack() {
  unzip -p "$1" classes.jar > target/aar/classes.jar
  unzip -qo target/aar/classes.jar -d "$2"
}
for aar in target/aar/main/*.aar; do unpack "$aar" target/classes; done
for aar in target/aar/test/*.aar; do
  [ -e "target/aar/main/$(basename "$aar")" ] || unpack "$aar" target/test-classes
done

# The stubs/ feed server's key, and a trust store holding its certificate for the program.
if [ ! -s target/feed-trust.p12 ]; then
  keytool -genkeypair -keystore target/feed.p12 -storepass poemfeed -alias feed -keyalg RSA \
    -dname CN=poem-feed.example -ext SAN=dns:poem-feed.example -validity 3650 -noprompt
  keytool -exportcert -keystore target/feed.p12 -storepass poemfeed -alias feed -file target/feed.cer
  keytool -importcert -keystore target/feed-trust.p12 -storepass poemfeed -alias feed \
    -file target/feed.cer -noprompt
fi
printf '127.0.0.1 localhost poem-feed.example\n' > target/hosts
