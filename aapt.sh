#!/bin/bash
# Unpacks the AARs in $1, puts their classes in $3, and runs aapt over the app's res and theirs:
# R sources go to $2, the resource APK to $1/resources.ap_. $4 is the framework-res.apk to link with.
set -e
aars=$1 gen=$2 classes=$3 framework=$4
res=() packages=()
mkdir -p "$gen" "$classes"
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then
            unzip -qo "$jar" -x 'META-INF/*' -d "$classes" || [ $? = 11 ] # 11: the jar holds no class
        fi
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res[@]}" --extra-packages "$extra" -J "$gen" -F "$aars/resources.ap_"
