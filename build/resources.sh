set -euo pipefail
B=$1; T=$B/target; GEN=$T/generated-sources/r; CLS=$T/classes
rm -rf "$T/aar" "$GEN"; mkdir -p "$T/aar" "$GEN" "$CLS"
S=(); A=(); P=()
if [ -d "$B/src/main/assets" ]; then A+=(-A "$B/src/main/assets"); fi
for f in $(ls "$T"/aars/*.aar | sort); do
  d=$T/aar/$(basename "$f" .aar); mkdir -p "$d"; unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do   # unzip exit 1 = warning (three-d-secure has an empty classes.jar)
    if [ -f "$j" ]; then unzip -qo "$j" -d "$CLS" || [ $? -le 1 ]; fi
  done
  P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/assets" ]; then A+=(-A "$d/assets"); fi
  if [ -d "$d/res" ]; then
    # aapt v1: 'Attribute "android:alpha" has already been defined' (constraintlayout 2.x styleables)
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    # aapt v1: forward reference @id/x to an id declared later in the file (stripe 16 layouts)
    find "$d/res" -path '*/layout*/*.xml' -exec sed -i -E 's/"@id\//"@+id\//g' {} +
    S+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${S[@]}" "${A[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${P[*]}")" \
  -J "$GEN" -F "$T/app.ap_"
