#!/bin/bash
set -e
mkdir -p target/gen
S= P=
for a in target/dependency/*.aar; do
  d=${a%.aar}
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    S="$S -S $d/res" P="$P:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $S --extra-packages "${P#:}" \
  -J target/gen -F target/res.apk
find src/main/aidl -name '*.aidl' -exec aidl --lang=java -Isrc/main/aidl -otarget/gen {} \;
javac -nowarn -cp "$1" -d target/classes $(find target/gen -name '*.java')
