#!/usr/bin/env bash
# Unpacks the AARs onto the class path (androidx.test:monitor, which Robolectric brings, into
# target/test-extra, a test class path entry that surefire does not scan for tests), makes R with
# aapt, the resource apk that Robolectric reads, and the certificate and trust store of the stub server (stubs/server) for every host in stubs/hosts.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/test-extra $T/aar $T/generated-sources/r
res_args=()
pkgs=()
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $T/classes
    fi
    case "$name" in com.google.*|androidx.*) continue ;; esac
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
for jar in $T/test-aars/*.aar $T/test-aars/*.jar; do
    [ -f "$jar" ] || continue
    d=$T/test-aar/$(basename "$jar"); mkdir -p "$d"; unzip -qo "$jar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $T/test-extra
    else cp -r "$d"/. $T/test-extra/; fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    --extra-packages "$extra" -I $FW -F $T/resources.ap_
pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$pkg
EOF
# Stub server: one certificate for every host name it answers for, and a trust store holding it.
if [ ! -f $T/stub-trust.jks ] || [ stubs/hosts -nt $T/stub-trust.jks ]; then
    rm -f $T/stub-key.jks $T/stub-trust.jks $T/stub.cer
    san=$(awk '!/^#/ && NF>1 {printf "%sdns:%s", (n++ ? "," : ""), $2}' stubs/hosts)
    keytool -genkeypair -keystore $T/stub-key.jks -storepass stubpass -keypass stubpass -alias stub \
        -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub -ext "SAN=$san" -noprompt >/dev/null 2>&1
    keytool -exportcert -keystore $T/stub-key.jks -storepass stubpass -alias stub -file $T/stub.cer >/dev/null 2>&1
    keytool -importcert -keystore $T/stub-trust.jks -storepass stubpass -alias stub -file $T/stub.cer -noprompt >/dev/null 2>&1
fi
