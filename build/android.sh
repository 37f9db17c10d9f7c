#!/usr/bin/env bash
# Maven's generate-sources step (pom.xml runs it): fetches Capacitor's Android library from npm,
# unpacks the AARs that maven-dependency-plugin copied to target/aars (classes into target/classes,
# those not in target/aars-main, test-only, into target/test-classes), and compiles all resources
# with Debian's aapt into R sources and target/resources.ap_, which Robolectric reads through test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAPACITOR=7.4.4
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

if [ ! -d $T/capacitor/package ]; then
  mkdir -p $T/capacitor
  (cd $T/capacitor && npm pack --silent "@capacitor/android@$CAPACITOR" >/dev/null \
    && tar xzf "capacitor-android-$CAPACITOR.tgz")
fi
CAP=$T/capacitor/package/capacitor/src/main

res=(-S src/main/res -S $CAP/res)
packages=com.getcapacitor.android
mkdir -p $T/classes $T/test-classes $T/aar $T/assets
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  dest=$T/classes
  [ -f $T/aars-main/$name.aar ] || dest=$T/test-classes
  if [ ! -d "$dir" ]; then
    unzip -qo "$aar" -d "$dir"
    # aapt v1 reads neither <id name="x"/> nor android:lStar (API 31, newer than Debian's framework).
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/android:lStar/d' {} +
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $dest
    done
  fi
  if [ $dest = $T/classes ] && [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    packages+=:$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done

cp -r $CAP/assets/. src/main/assets/. $T/assets/
rm -rf $T/generated-sources/r
mkdir -p $T/generated-sources/r
# API 29's aapt has no "shortService"; Robolectric reads the manifest itself, with it.
mkdir -p $T/aapt
sed -E 's/ *android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $T/aapt/AndroidManifest.xml
aapt package -f --auto-add-overlay --no-version-vectors -M $T/aapt/AndroidManifest.xml -I $FRAMEWORK \
  "${res[@]}" -A $T/assets -m -J $T/generated-sources/r --non-constant-id \
  --extra-packages "$packages" -F $T/resources.ap_
# The committed R.java is the app's only R.
rm $T/generated-sources/r/com/telnora/app/R.java

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.telnora.app
EOF

# The certificate of the bubble API stand-in (stubs/), which the tests' JVM trusts.
[ -f $T/stub.p12 ] || keytool -genkeypair -keystore $T/stub.p12 -storetype PKCS12 -storepass stubpass \
  -alias app-host -keyalg RSA -dname CN=app-host.example -ext SAN=dns:app-host.example -validity 3650 2>/dev/null
