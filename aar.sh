#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin) in generate-sources. Maven puts no AAR on a class path, so this
# unpacks the AARs that maven-dependency-plugin copied into target/aar: the app's into
# target/classes, test-only ones into target/test-classes. Then one aapt run links the app's and
# the libraries' resources into R classes and target/resources.ap_ (read by Robolectric).
set -euo pipefail
t=target
res=(-S src/main/res)
pkgs=()
mkdir -p $t/aar/unpacked $t/classes $t/test-classes $t/generated-sources/r
for aar in $t/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/unpacked/$name
    unzip -qo "$aar" -d "$dir"
    out=$t/test-classes
    if [ -f "$t/aar/main/$name.aar" ]; then
        out=$t/classes
        if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
        if [ -s "$dir/R.txt" ]; then
            pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
        fi
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J $t/generated-sources/r -F $t/resources.ap_
