#!/usr/bin/env bash
# Run by Maven before compiling; $1 is the JDK's home. Unpacks the AARs copied to target/aar,
# makes R and the resource apk with aapt, builds the native library wecodeim for this machine
# and tells Robolectric where the resources are.
set -e
t=target
res=(-S src/main/res)
packages=()
for aar in $t/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    case $dir in */monitor-*|*/espresso-*) classes=$t/test-classes ;; *) classes=$t/classes ;; esac
    unzip -qo "$dir/classes.jar" -d "$classes"
    # this aapt reads no <id name=".."/> in values
    [ -f "$dir/res/values/values.xml" ] && sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/' "$dir/res/values/values.xml"
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
done
mkdir -p $t/r $t/native $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_
gcc -shared -fPIC -I"$1/include" -I"$1/include/linux" src/main/cpp/wecodeim.c -o $t/native/libwecodeim.so
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=uni.dcloud.io.uniplugin_module\n' \
    "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
