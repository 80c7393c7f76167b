#!/usr/bin/env bash
# Passo de build chamado pelo Maven (generate-sources), depois que os AARs foram copiados para
# target/aar: abre cada um, põe as classes deles em target/classes, liga os recursos do app, do Capacitor e dos
# AARs com o aapt do Debian (R.java e a tabela de recursos) e escreve a configuração do Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
t=$base/target
cap=$base/node_modules/@capacitor/android/capacitor/src/main
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/assets" "$t/test-classes/com/android/tools"

res=(-S src/main/res -S "$cap/res")
pkgs=com.getcapacitor.android
for file in "$t"/aar/*.aar; do
  aar=${file%.aar}/
  rm -rf "$aar" && unzip -qo "$file" -d "$aar"
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes" -x 'META-INF/*' 2> /dev/null
  done
  [ -d "$aar/res" ] || continue
  # O aapt 1 não lê <id name="x"/> nos values.xml: reescreve como <item type="id" .../>.
  find "$aar/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  res+=(-S "$aar/res")
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
done

cp -r "$cap/assets/." src/main/assets/. "$t/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  -A "$t/assets" -F "$t/resources.ap_" --extra-packages "$pkgs"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.dranolin.nimbus
EOF
