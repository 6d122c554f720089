#!/usr/bin/env bash
# Build step run by pom.xml (antrun): unpacks the AARs, puts their classes on the class paths,
# links the app's and the libraries' resources with aapt2 into R classes and resources.ap_,
# and writes Robolectric's test_config.properties.
set -euo pipefail
t="$1"                        # target directory
base="$(cd "$(dirname "$0")" && pwd)"
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/aar" "$t/flat" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
links=() pkgs=()
for kind in aars test-aars; do
	out="$t/classes"; [ "$kind" = test-aars ] && out="$t/test-classes"
	for a in "$t/$kind"/*.aar; do
		[ -e "$a" ] || continue
		n="$(basename "$a" .aar)"; d="$t/aar/$n"
		rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
		for j in "$d"/classes.jar "$d"/libs/*.jar; do
			[ -e "$j" ] && unzip -q -o "$j" -d "$out"
		done
		if [ "$kind" = aars ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
			aapt2 compile --dir "$d/res" -o "$t/flat/$n.zip"
			links+=(-R "$t/flat/$n.zip")
			pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
		fi
	done
done
aapt2 compile --dir "$base/src/main/res" -o "$t/flat/app.zip"
extra="$(IFS=:; echo "${pkgs[*]}"):com.jalvero.ipod"
aapt2 link -I "$fw" --manifest "$base/src/main/AndroidManifest.xml" --auto-add-overlay \
	"${links[@]}" -R "$t/flat/app.zip" --java "$t/generated-sources/r" \
	--custom-package com.jalvero.ipod --extra-packages "$extra" -o "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.jalvero.ipod
EOF
