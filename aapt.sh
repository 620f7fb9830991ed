#!/usr/bin/env bash
# Build step that pom.xml runs: unpacks the AARs copied to target/aar, puts their classes into
# target/classes and links the app's resources with theirs (Debian's aapt) into target/app.apk and R.java.
set -e
cd "$(dirname "$0")"
res=()
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes; fi
  if [ -d "$dir/res" ]; then
    # aapt1 rejects <id name=".."/> in values
    grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
    res+=(-S "$dir/res")
  fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --custom-package androidx.appcompat \
  --extra-packages androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate \
  -J target/generated-sources/r -F target/app.apk
