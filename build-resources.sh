#!/usr/bin/env bash
# Run by Maven in target/: unpacks each AAR that copy-dependencies put in aars/, puts its classes in
# classes/, and has aapt make R for the app and the AARs and the resource package that Robolectric
# reads (resources.ap_).
set -e
mkdir -p aar classes generated-sources/r
res=''
packages=''
for aar in aars/*.aar; do
    dir=aar/$(basename $aar .aar)
    rm -rf $dir
    unzip -qo $aar -d $dir
    for jar in $dir/classes.jar $dir/libs/*.jar; do
        if [ -f $jar ]; then unzip -qo $jar -d classes; fi
    done
    if [ -s $dir/R.txt ]; then
        packages="$packages:$(grep -o 'package="[^"]*"' $dir/AndroidManifest.xml | cut -d'"' -f2)"
    fi
    if [ -d $dir/res ]; then
        # aapt v1 takes no <id> tag in values
        sed -i 's/<id name=/<item type="id" name=/' $dir/res/values/values.xml 2>/dev/null || true
        res="$res -S $dir/res"
    fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $res \
    --extra-packages ${packages#:} -J generated-sources/r -F resources.ap_
