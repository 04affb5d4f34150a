#!/usr/bin/env bash
# Build steps Maven runs through antrun (see notes in README.md):
#   res            unzip the AARs, make them readable by Debian's aapt 1, run aapt over src/main/res and theirs,
#                  put the AARs' classes on the class path and write Robolectric's test_config.properties
#   certs <ip>     the stand-in server's certificate, the test JVM's trust store and hosts file
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1 folder of .aar files, $2 where to unzip them
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    d="$2/$(basename "$aar" .aar)"
    [ -d "$d" ] && continue
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  done
}

res() {
  unpack $T/aar/main $T/aar/x
  unpack $T/aar/test $T/aar/tx
  local dirs=() pkgs=()
  for d in $T/aar/x/*; do
    [ -d "$d/res" ] || continue
    if [ ! -f "$d/.fixed" ]; then
      find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*"\s+(name="android:[^"]*")#<attr \1#g' \
        -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item name="\1" type="dimen">\2</item>#g' {} +
      find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
      touch "$d/.fixed"
    fi
    dirs+=(-S "$d/res")
    if ls "$d"/res/values/*.xml >/dev/null 2>&1; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
  rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
  local extra; extra=$(IFS=:; echo "${pkgs[*]}")
  mkdir -p $T/assets
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK -S src/main/res "${dirs[@]}" \
    -A $T/assets --extra-packages "$extra" -J $T/generated-sources/r -F $T/app-res.apk
  rm -f $T/generated-sources/r/com/pelderex/app/R.java
  # the AARs' classes: kotlinc and javac both see the output folders
  mkdir -p $T/classes $T/test-classes
  for d in $T/aar/x/*; do
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/MANIFEST.MF' 2>/dev/null || true; done
  done
  for d in $T/aar/tx/*; do
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/test-classes -x 'META-INF/MANIFEST.MF' 2>/dev/null || true
  done
  mkdir -p $T/test-classes/com/android/tools
  cat > $T/test-classes/com/android/tools/test_config.properties <<CONF
android_resource_apk=$PWD/$T/app-res.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_custom_package=com.pelderex.app
CONF
}

certs() {
  local ip=${1:-127.0.0.1} dir=$T/stub
  mkdir -p $dir
  local hosts="sekolah.example school.example school-portal.example app.example api.sekolah.example"
  { echo "127.0.0.1 localhost"; for h in $hosts; do echo "$ip $h"; done; } > $dir/hosts
  [ -f $dir/server.p12 ] && return 0
  local san; san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done); san=${san%,}
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=school.example" \
    -ext "SAN=$san" -keystore $dir/server.p12 -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null
  keytool -exportcert -alias stub -keystore $dir/server.p12 -storepass changeit -file $dir/server.crt >/dev/null
  keytool -importcert -noprompt -alias stub -file $dir/server.crt -keystore $dir/truststore.p12 -storetype PKCS12 \
    -storepass changeit >/dev/null
}

"$@"
