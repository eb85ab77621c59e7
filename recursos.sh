#!/bin/bash
# Paso de compilación (lo llama pom.xml): abre las AAR de androidx, deja sus clases en
# target/classes y compila los recursos con el aapt de Debian en target/resources.ap_ y los R.java.
# $1: la carpeta src/main de Capacitor (${capacitor} en pom.xml).
set -e
cd "$(dirname "$0")"
CAP="$1"
T=target
recursos=(-S src/main/res -S "$CAP"/res)
paquetes=com.getcapacitor.android
rm -rf $T/activos $T/generated-sources/r
mkdir -p $T/classes $T/generated-sources/r $T/activos
for aar in $T/aar/*.aar; do
    d=${aar%.aar}
    rm -rf "$d"
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
    done
    paquetes+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"/AndroidManifest.xml | head -1)
    if [ -d "$d"/res ]; then
        # aapt1 no conoce la forma corta de aapt2 <id name="x"/>
        grep -rlZ '<id name=' "$d"/res | xargs -0 -r sed -i 's/<id name=/<item type="id" name=/g'
        recursos+=(-S "$d"/res)
    fi
done
cp -r "$CAP"/assets/. src/main/assets/. $T/activos/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${recursos[@]}" -A $T/activos \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
    --extra-packages "$paquetes" -F $T/resources.ap_
# El R.java de la app es el de src/main/java, con los números que fija res/values/public.xml.
rm $T/generated-sources/r/es/selnono/pdf/R.java
