#!/bin/bash
# Builds GDAL's Java bindings (gdal.jar + libgdalalljni.so) into gdal-java/ from
# Debian's GDAL swig sources of the same version as the installed libgdal32,
# with GDAL's Android typemaps (-DSWIGANDROID). Needs: libgdal32 swig g++ (root for apt).
set -euo pipefail
cd "$(dirname "$0")/.."
OUT=$PWD/gdal-java
[ -f "$OUT/gdal.jar" ] && [ -f "$OUT/libgdalalljni.so" ] && exit 0
VER=$(dpkg-query -W -f='${Version}' libgdal32)
SRCVER=$(dpkg-query -W -f='${source:Version}' libgdal32)
WORK=$(mktemp -d)
cd "$WORK"
# headers
apt-get download "libgdal-dev=$VER" >/dev/null
dpkg-deb -x libgdal-dev_*.deb dev
INC=$WORK/dev/usr/include/gdal
# swig interface files from the Debian source package
if [ ! -f /etc/apt/sources.list.d/debian-src.sources ]; then
  sed 's/^Types: deb$/Types: deb-src/' /etc/apt/sources.list.d/debian.sources > /etc/apt/sources.list.d/debian-src.sources
  apt-get update -qq
fi
apt-get source --download-only "gdal=$SRCVER" >/dev/null
tar xf gdal_*.orig.tar.* --wildcards '*/swig/include/*' '*/ogr/ogr_srs_api.h'
S=$(echo "$WORK"/gdal-*/swig/include)
cp "$S"/../../ogr/ogr_srs_api.h "$INC"/ 2>/dev/null || true
mkdir -p src/gdalconst
swig -java -DSWIGANDROID -w516 -I"$S" -I"$S/java" -I"$INC" -package org.gdal.gdalconst -outdir src/gdalconst -o gdalconst_wrap.c "$S/gdalconst.i"
for m in gdal ogr osr; do
  mkdir -p src/$m
  swig -c++ -java -DSWIGANDROID -w516 -I"$S" -I"$S/java" -I"$INC" -package org.gdal.$m -outdir src/$m -o ${m}_wrap.cpp "$S/$m.i"
done
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
FL="-O2 -fPIC -fno-strict-aliasing -w -I$JH/include -I$JH/include/linux -I$INC -I$S/../../ogr"
gcc $FL -c gdalconst_wrap.c &
for m in gdal ogr osr; do g++ $FL -c ${m}_wrap.cpp & done
wait
g++ -shared -Wl,--no-undefined -Wl,-soname,libgdalalljni.so -o libgdalalljni.so *.o -l:libgdal.so.32
mkdir -p classes
javac -nowarn --release 8 -d classes $(find src -name '*.java') 2>&1 | grep -v '^Note:' || true
mkdir -p "$OUT"
jar cf "$OUT/gdal.jar" -C classes .
cp libgdalalljni.so "$OUT/"
rm -rf "$WORK"
echo "GDAL $VER Java bindings in $OUT"
