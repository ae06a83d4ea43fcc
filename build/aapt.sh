#!/usr/bin/env bash
# Runs Debian's aapt once over the app's resources and every unpacked AAR's: writes R.java for the
# app and for each library package into $2, and the resource table with the assets into $4.
# $1: the folder of unpacked AARs, $3: the framework-res.apk to link against.
set -euo pipefail
aars=$1 rdir=$2 framework=$3 out=$4
args=(-S src/main/res) pkgs=()
for dir in $(find "$aars" -mindepth 1 -type d -name res -path '*/res' | sort); do
  lib=$(dirname "$dir")
  [ -f "$lib/AndroidManifest.xml" ] || continue
  args+=(-S "$dir")
  if [ -s "$lib/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  "${args[@]}" -A src/main/assets -J "$rdir" ${extra:+--extra-packages "$extra"} -F "$out"
