#!/bin/sh
# Run by Maven: unpacks the AARs that it copied (classes into target/classes), compiles all
# resources with aapt into target/app.apk and writes the libraries' R classes. The app keeps
# its own R.java.
set -e
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/generated-sources/r $T/classes
res="" packages=com.getcapacitor.android
for aar in $T/aar/*.aar; do
    d=$T/aar-x/$(basename "$aar" .aar)
    mkdir -p "$d"
    (cd "$d" && jar xf "$aar")
    if [ -f "$d/classes.jar" ]; then (cd $T/classes && jar xf "$d/classes.jar"); fi
    if [ -d "$d/res" ]; then
        # aapt1 does not know the <id> tag that some AARs' values.xml use.
        find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res="$res -S $d/res"
    fi
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res -S $CAP/res $res -A src/main/assets -A $CAP/assets \
    --extra-packages "$packages" -F $T/app.apk -J $T/generated-sources/r
rm $T/generated-sources/r/ru/renlemex/app/R.java
