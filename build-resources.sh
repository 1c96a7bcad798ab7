#!/usr/bin/env bash
# generate-sources step of pom.xml: the sources, the AARs' classes, and the
# resources packaged by Debian's aapt (target/resources.ap_, the R classes of the AndroidX
# packages, and the manifest Robolectric reads).
# Usage: build-resources.sh <target dir> <JDK home>
set -euo pipefail
base=$(cd "$(dirname "$0")" && pwd)
target=$1
app_id=com.tacticalpoc.pocptt

# 1. Sources: src/main/java and the viewbinding stand-in.
rm -rf "$target/main-src"; mkdir -p "$target/main-src" "$target/classes" "$target/test-classes"
cp -r "$base/src/main/java/." "$base/stubs/viewbinding/." "$target/main-src/"

# 2. AARs (copied by maven-dependency-plugin): classes onto the class path (androidx.test's
#    monitor only onto the test class path), resources and package names for aapt.
res_dirs=(); pkgs=()
for file in "$target"/aar/*.aar; do
  name=$(basename "$file" .aar); aar="$target/aar/$name"
  rm -rf "$aar"; unzip -qo "$file" -d "$aar"
  out="$target/classes"; [ "$name" = monitor ] && out="$target/test-classes"
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$out" -x 'META-INF/*'
  if [ -d "$aar/res" ]; then
    # aapt 1 does not read the <id name="x"/> short form.
    [ -f "$aar/res/values/values.xml" ] &&
      sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' "$aar/res/values/values.xml"
    res_dirs+=(-S "$aar/res")
    pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  fi
done

# 3. Resources. The committed R.java is the app's R (res/values/public.xml pins its ids), so the
#    R.java aapt writes for the app is dropped.
rm -rf "$target/generated-sources/aapt"; mkdir -p "$target/generated-sources/aapt" "$target/assets" "$target/aapt"
extra=$(IFS=:; echo "${pkgs[*]}")
# Debian's framework-res (API 29) lacks foregroundServiceType's microphone and camera flags.
sed -E 's/ android:foregroundServiceType="[^"]*"//' "$base/src/main/AndroidManifest.xml" > "$target/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$target/aapt/AndroidManifest.xml" --rename-manifest-package "$app_id" \
  -S "$base/src/main/res" "${res_dirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/aapt" --extra-packages "$extra" \
  -F "$target/resources.ap_"
rm -rf "$target/generated-sources/aapt/com/telsavio"

# 4. The manifest as the device sees it: package = application id.
sed -E "s/package=\"com\.telsavio\.pocptt\"/package=\"$app_id\"/" \
  "$base/src/main/AndroidManifest.xml" > "$target/AndroidManifest.xml"

# 5. The stand-ins' signing key (stubs/servers/AppKey.kt), made once.
[ -f "$target/app-key.p12" ] || keytool -genkeypair -keystore "$target/app-key.p12" -storetype PKCS12 \
  -storepass stand-in -alias app -keyalg RSA -keysize 2048 -validity 10000 -dname CN=pocptt >/dev/null 2>&1

# 6. The app's native libraries: src/main/cpp/NAME.c -> target/native/libNAME.so, against the JDK's
#    JNI headers (the tests and the console load them from there: java.library.path).
mkdir -p "$target/native"
for c in "$base"/src/main/cpp/*.c; do
  [ -e "$c" ] || continue
  gcc -shared -fPIC -O2 -I"$2/include" -I"$2/include/linux" "$c" \
    -o "$target/native/lib$(basename "$c" .c).so" -Wl,--as-needed -lopus -ldl -lm
done
# The console's stand-in for the radio module behind the serial port (stubs/console/radio_module.c).
gcc -O2 "$base/stubs/console/radio_module.c" -o "$target/native/radio_module"
# The operator's vocoder, a stand-in (stubs/vocoder): the file imported in the app's DMR vocoder settings.
mkdir -p "$target/vocoder"
gcc -shared -fPIC -O2 "$base/stubs/vocoder/vocoder.c" -o "$target/vocoder/libvocoder_standin.so" -lm
# 7. The TLS key of the DMR server list stand-in for servers.example (stubs/servers/DmrList.kt), made once.
[ -f "$target/servers-example.p12" ] || keytool -genkeypair -keystore "$target/servers-example.p12" -storetype PKCS12 \
  -storepass stand-in -alias servers.example -keyalg RSA -keysize 2048 -validity 10000 -dname CN=servers.example \
  -ext SAN=dns:servers.example >/dev/null 2>&1
