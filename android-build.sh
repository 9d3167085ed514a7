#!/usr/bin/env bash
# Called by the pom before compiling: puts the AARs' classes on the classpath, builds the
# resources with Debian's aapt and tells Robolectric where the manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")"
out=target
mkdir -p $out/classes $out/test-classes/com/android/tools $out/aar/res $out/gen

# AAR と jar のクラスを展開 (テスト用はテストのクラスパスへ)
for set in main:classes test:test-classes; do
    for f in $out/aar/${set%%:*}/*; do
        if [[ $f == *.aar ]]; then
            unzip -qo "$f" classes.jar -d $out/aar/tmp
            unzip -qo $out/aar/tmp/classes.jar -d $out/${set##*:} -x 'META-INF/MANIFEST.MF'
        else
            unzip -qo "$f" -d $out/${set##*:} -x 'META-INF/MANIFEST.MF'
        fi
    done
done

# aapt v1 が読めるようにライブラリのリソースを直したコピー
resDirs=()
packages=()
for f in $out/aar/main/*.aar; do
    name=$(basename "$f" .aar)
    dir=$out/aar/res/$name
    rm -rf "$dir"
    unzip -qo "$f" 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    if [[ -d $dir/res ]]; then
        find "$dir/res" -name '*.xml' -exec sed -i \
            -e 's/<id name=/<item type="id" name=/g' \
            -e '/<attr name="android:lStar"/d' {} +
        resDirs+=(-S "$dir/res")
    fi
done

rm -rf $out/gen/*
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${resDirs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F $out/resources.ap_ -J $out/gen \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

# アプリの R はコミット済みの R.java を使う
rm -f $out/gen/com/example/ohenrocompass/R.java
# android:lStar を消したので androidx.core が読むフィールドを lStar の値で補う
find $out/gen -name R.java -exec sed -i \
    's/\( *public static int ColorStateListItem_\)lStar=\([0-9]*\);/&\n\1android_lStar=\2;/' {} +
javac -nowarn -d $out/classes $(find $out/gen -name R.java)

cat > $out/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=com.example.ohenrocompass
EOF
