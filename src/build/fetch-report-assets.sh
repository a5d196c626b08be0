#!/usr/bin/env bash
# Fetches the report assets that are not committed (Plotly 3.0.1 and the Poppins SemiBold font)
# from the npm registry into the build's classes folder. Usage: fetch-report-assets.sh BUILD_DIR
set -euo pipefail
BUILD_DIR="$1"
A="$BUILD_DIR/classes/de/fenbetia/desktopclient/core/report/jte/assets"
if [ -s "$A/js/plotly-3.0.1.min.js" ] && [ -s "$A/fonts/Poppins/Poppins-SemiBold.ttf" ]; then
    exit 0
fi
mkdir -p "$BUILD_DIR/npm" "$A/js" "$A/fonts/Poppins"
npm pack --silent --pack-destination "$BUILD_DIR/npm" plotly.js-dist-min@3.0.1 @expo-google-fonts/poppins@0.4.1 >/dev/null
tar -xzf "$BUILD_DIR/npm/plotly.js-dist-min-3.0.1.tgz" -O package/plotly.min.js > "$A/js/plotly-3.0.1.min.js"
tar -xzf "$BUILD_DIR/npm/expo-google-fonts-poppins-0.4.1.tgz" -O package/600SemiBold/Poppins_600SemiBold.ttf > "$A/fonts/Poppins/Poppins-SemiBold.ttf"
tar -xzf "$BUILD_DIR/npm/expo-google-fonts-poppins-0.4.1.tgz" -O package/LICENSE_FONT > "$A/fonts/Poppins/OFL.txt"
