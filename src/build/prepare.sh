#!/usr/bin/env bash
# Build step run by Maven in generate-sources: puts the unpacked AARs' classes where javac, kotlinc
# and surefire find them, makes R and the resource package with aapt, and builds the native-lib
# stand-in (stubs/native-lib.c) with gcc.
set -euo pipefail
t=target jh=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p $t/classes $t/generated-sources/r $t/native
res=(-S src/main/res) pkgs=()
for a in $t/aar/*.aar; do
  d=${a%.aar}
  [ "$d" -nt "$a" ] || unzip -oq "$a" classes.jar AndroidManifest.xml 'res/*' -d "$d" 2>/dev/null || true
  [ "$(basename "$d")" = monitor ] && continue
  [ -f "$d/classes.jar" ] && unzip -oq "$d/classes.jar" -d $t/classes
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != androidx.cardview ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  --extra-packages "$extra" -J $t/generated-sources/r \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/app.ap_
javac -nowarn -d $t/classes $(find $t/generated-sources/r -name R.java)
gcc -shared -fPIC -I"$jh/include" -I"$jh/include/linux" \
  -o $t/native/libnative-lib.so stubs/native-lib.c
