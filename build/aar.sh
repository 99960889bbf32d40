#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): unpacks the AARs that Maven resolved,
# puts their classes on the class path (test-only AARs on the test class path) and compiles the app's
# res/ with each AAR's res/ through Debian's aapt into the R classes and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target; gen=$t/generated-sources/r
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$gen"
tr ':' '\n' < "$t/aar-runtime.txt" > "$t/aar-runtime.lst"
res=(); pkgs=(); sums=" "
for aar in $(tr ':' '\n' < "$t/aar-test.txt"); do
  # the parent folder too: android.arch.core and android.arch.lifecycle both have runtime-1.1.1.aar
  d="$t/aar/$(basename "$(dirname "$(dirname "$(dirname "$aar")")")")-$(basename "$aar" .aar)"
  [ -d "$d" ] || unzip -qo "$aar" -d "$d"
  dest="$t/test-classes"; grep -qxF "$aar" "$t/aar-runtime.lst" && dest="$t/classes"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    # unzip exits 11 for a jar that holds nothing but META-INF
    [ -f "$j" ] && { unzip -qo "$j" -d "$dest" -x "META-INF/*" >/dev/null 2>&1 || [ $? = 11 ]; }
  done
  if [ "$dest" = "$t/classes" ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    # aapt rejects the same attrs twice: identical res/ trees (androidx.core and support-compat) go in once.
    sum=$(cd "$d/res" && find . -type f | sort | xargs md5sum | md5sum | cut -c1-32)
    case "$sums" in *" $sum "*) ;; *) sums="$sums$sum "; res+=(-S "$d/res") ;; esac
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$gen" -F "$t/resources.ap_"
# The committed es.brasalor.messenger.Manifest stays; aapt's Manifest classes go.
find "$gen" -name Manifest.java -delete
