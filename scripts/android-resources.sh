#!/usr/bin/env bash
# Called by Maven in generate-sources: unpacks the androidx AARs that the dependency plugin copied
# into target/aar and target/aar-test, then runs Debian's aapt once over the app's resources and
# the libraries' resources. aapt writes the libraries' R classes and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
gen=$t/generated-sources/aapt
rm -rf "$t/aar-unpacked" "$gen"
mkdir -p "$t/aar-unpacked" "$gen" "$t/classes" "$t/test-classes"

res_args=()
packages=()
unpack() { # $1: folder of AARs, $2: where their classes go
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$t/aar-unpacked/$name
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # Debian's aapt v1 reads neither <id name=".."/> nor the API 31 attr android:lStar.
      find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"/d' {} +
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
}
unpack "$t/aar" "$t/classes"
unpack "$t/aar-test" "$t/test-classes"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  --auto-add-overlay --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_"
# The app's own R is the committed src/main/java/com/daldavex/mobile/android/R.java.
rm -rf "$gen/com/daldavex"
