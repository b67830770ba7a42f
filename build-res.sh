#!/usr/bin/env bash
# Android resources without the Android SDK, run by Maven in generate-sources:
#  1. unpacks the aars that Maven copied to target/aars (and target/aars-test) and puts their
#     classes into target/classes (target/test-classes), the first classpath entry;
#  2. rewrites copies of the aars' resources that Debian's aapt v1 cannot read as they are;
#  3. runs aapt once: the resource apk that Robolectric loads, and R.java for the app and for
#     com.mitavik.mobile.uicomponents; each aar package gets its own R from its R.txt, with
#     aapt's ids;
#  4. tells Robolectric where the apk is (com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
R_DIR=$T/generated-sources/r
rm -rf "$T/aar" "$T/aar-fix" "$R_DIR" "$T/r-txt"
mkdir -p "$T/aar" "$T/aar-fix/res/values" "$T/classes" "$T/test-classes/com/android/tools" "$R_DIR" "$T/r-txt"

unpack() { # aar directory, classes directory
    local aar name
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$T/aar/$name"
        for jar in "$T/aar/$name"/classes.jar "$T/aar/$name"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
        done
    done
}
unpack "$T/aars" "$T/classes"
unpack "$T/aars-test" "$T/test-classes"

# aapt v1 knows the framework of API 29: drop API 30+ variants, and make the attrs that
# framework-res does not make public (android:lStar) local ones under the same R field name.
echo '<resources><attr name="android_lStar" format="float"/></resources>' > "$T/aar-fix/res/values/aapt1_compat_attrs.xml"

RES_ARGS=()
for dir in "$T"/aar/*/; do
    [ -d "$dir/res" ] || continue
    for sub in "$dir"res/*-v3[0-9]*; do
        if [ -e "$sub" ]; then rm -rf "$sub"; fi
    done
    RES_ARGS+=(-S "${dir}res")
done
# material's macros, expanded where they are used
MACROS=$T/aar-fix/macros.txt
cat "$T"/aar/*/res/values/values.xml 2>/dev/null \
    | perl -ne 'print "$1\t$2\n" while /<macro name="([^"]+)">([^<]*)<\/macro>/g' > "$MACROS"
find "$T/aar" -path '*/res/*' -name '*.xml' -print0 | xargs -0 perl -i -e '
    my %m; open(my $fh, "<", "'"$MACROS"'"); while (<$fh>) { chomp; my ($k, $v) = split /\t/, $_, 2; $m{$k} = $v; }
    while (<>) {
        s/<macro name="[^"]+">[^<]*<\/macro>//g;
        s/\@macro\/([A-Za-z0-9_.]+)/$m{$1}/g;
        s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
        s/<attr format="[^"]*" name="(android:[^"]+)"\s*\/>/<attr name="$1"\/>/g;
        s/<attr name="android:lStar"\s*\/>/<attr name="android_lStar"\/>/g;
        s/<dimen name="([^"]+)">(-?[0-9.]+%)<\/dimen>/<item name="$1" type="dimen" format="fraction">$2<\/item>/g;
        s/"\@id\//"\@+id\//g unless $ARGV =~ m{/values[^/]*/};
        print;
    }' 

# the app's own resources, with forward @id references allowed
mkdir -p "$T/aar-fix/app"
cp -r src/main/res "$T/aar-fix/app/res"
find "$T/aar-fix/app/res" -name '*.xml' -not -path '*/values*' -print0 | xargs -0 -r perl -i -pe 's/"\@id\//"\@+id\//g'

ASSETS=()
[ -d src/main/assets ] && ASSETS+=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml \
    -S "$T/aar-fix/app/res" -S "$T/aar-fix/res" "${RES_ARGS[@]}" \
    "${ASSETS[@]}" \
    -I "$FRAMEWORK" \
    --extra-packages com.mitavik.mobile.uicomponents \
    --output-text-symbols "$T/r-txt" \
    -J "$R_DIR" -F "$T/resources.ap_"

# an R class for each aar package, from the aar's R.txt with aapt's ids (0 for dropped ones)
for dir in "$T"/aar/*/; do
    [ -s "$dir/R.txt" ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && [ ! -e "$R_DIR/${pkg//.//}/R.java" ] || continue
    mkdir -p "$R_DIR/${pkg//.//}"
    perl -e '
        my ($pkg, $all, $own) = @ARGV; my %id;
        open(A, "<", $all); while (<A>) { chomp; /^(int(?:\[\])?) (\w+) (\w+) (.*)$/ and $id{"$2 $3"} = [$1, $4]; }
        my %types;
        open(O, "<", $own); while (<O>) { chomp; /^(int(?:\[\])?) (\w+) (\w+) (.*)$/ or next;
            my ($k, $t, $n) = ($1, $2, $3); my $v = $id{"$t $n"} ? $id{"$t $n"}[1] : ($k eq "int" ? "0" : "{ }");
            $v =~ s/^\{ ?(.*?) ?\}$/{ $1 }/; $types{$t} .= "    public static $k $n = $v;\n"; }
        print "package $pkg;\n\npublic final class R {\n";
        print "  public static final class $_ {\n$types{$_}  }\n" for sort keys %types;
        print "}\n";' "$pkg" "$T/r-txt/R.txt" "$dir/R.txt" > "$R_DIR/${pkg//.//}/R.java"
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.lge.b2b.businesscard
EOF
