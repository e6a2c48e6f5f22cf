#!/usr/bin/env bash
# Unpacks the AAR dependencies onto the class paths and makes the R classes and
# binary resources with Debian's aapt (see README). Run by Maven in generate-sources.
set -euo pipefail
T=${1:-target}
rm -rf $T/aar $T/gen $T/test-manifest
mkdir -p $T/aar $T/gen $T/classes $T/test-classes $T/test-manifest
res=() packages=()
for aar in $T/aars/*.aar $T/test-aars/*.aar; do
  [ -f "$aar" ] || continue
  name=$(basename "$aar" .aar) dir=$T/aar/$(basename "$aar" .aar)
  [ -d "$dir" ] && continue
  unzip -qo "$aar" -d "$dir"
  case $aar in */test-aars/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/MANIFEST.MF'
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 reads neither <id name="x"/> nor androidx.core's android:lStar attribute
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e '/<attr name="android:lStar"/d' {} +
    res+=(-S "$dir/res")
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$package" ] && packages+=("$package")
done
# Tests also need androidx.activity.ComponentActivity declared (what ui-test-manifest gives Gradle).
sed 's#</application>#<activity android:name="androidx.activity.ComponentActivity" android:exported="true"/></application>#' \
  src/main/AndroidManifest.xml > $T/test-manifest/AndroidManifest.xml
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J $T/gen -M $T/test-manifest/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A stubs/assets --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
# The sources that are in the build so far (build/sources.txt), linked under $T/sources.
rm -rf $T/sources && mkdir -p $T/sources
cat build/sources.txt ${EXTRA_SOURCES:-/dev/null} | sed -E '/^[[:space:]]*(#|$)/d' | sort -u | while read -r src; do
  [ -n "$src" ] || continue
  mkdir -p "$T/sources/$(dirname "${src#src/main/java/}")"
  ln -sfn "$PWD/$src" "$T/sources/${src#src/main/java/}"
done
# The stand-ins' hosts point at this machine, and their certificate is trusted by tests and runs.
address=${2:-127.0.0.1}
stub_hosts=$(sed -E '/^[[:space:]]*(#|$)/d' stubs/hosts)
{ echo "127.0.0.1 localhost"; for h in $stub_hosts; do echo "$address $h"; done; } > $T/hosts
san=$(for h in $stub_hosts; do printf 'dns:%s,' "$h"; done)
rm -f $T/stubs.jks $T/stubs-trust.jks $T/stubs.cer
keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubs \
  -ext "SAN=${san}ip:$address" -keystore $T/stubs.jks -storepass changeit -keypass changeit
keytool -exportcert -alias stubs -keystore $T/stubs.jks -storepass changeit -file $T/stubs.cer
keytool -importcert -noprompt -alias stubs -file $T/stubs.cer -keystore $T/stubs-trust.jks -storepass changeit
# Stand-in for the native speech library a4_whisper (stubs/native), built with the machine's gcc;
# tests and runs find it through -Djava.library.path=$T/native.
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p $T/native
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" stubs/native/a4_whisper.c -o $T/native/liba4_whisper.so
# The test sources, under $T/test-sources: with -Dtest=Name (a surefire pattern) only the matching test
# classes and the support files, so a test of a part not yet in the build doesn't stop the others.
pattern=${3:-}
case $pattern in '${'*) pattern= ;; esac
rm -rf $T/test-sources && mkdir -p $T/test-sources
(cd src/test/kotlin && find . -name '*.kt') | while read -r src; do
  base=$(basename "$src" .kt) keep=
  if [ -z "$pattern" ] || [[ $base != *Test ]]; then keep=1; else
    for name in ${pattern//,/ }; do name=${name%%#*}; name=${name##*.}; [[ $base == $name ]] && keep=1; done
  fi
  [ -n "$keep" ] || continue
  mkdir -p "$T/test-sources/$(dirname "$src")"
  ln -sfn "$PWD/src/test/kotlin/$src" "$T/test-sources/$src"
done
