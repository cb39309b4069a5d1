#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the classes of each AAR (copied by maven-dependency-plugin)
# where javac and the tests find them, then has aapt make R for the app and the AARs it compiles
# with, and the resource apk that Robolectric loads.
# Arguments: AAR folder, target folder, R source folder, framework-res.apk.
set -eu
aars=$1 target=$2 gen=$3 framework=$4
base=$(cd "$(dirname "$0")" && pwd)
res=() packages=()
for scope in compile test; do
  out=$target/classes
  [ "$scope" = test ] && out=$target/test-classes
  mkdir -p "$out"
  for aar in "$aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aar/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$out"; fi
    if [ "$scope" = compile ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
      res+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res[@]}" --extra-packages "$extra" -A "$base/src/main/assets" \
  -J "$gen" -F "$target/resources.ap_"
