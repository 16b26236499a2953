#!/usr/bin/env bash
# Copies the front-end libraries that the file preview pages load from /links/ (package.json, exact versions, from the
# npm registry) into the build's served static folder, target/classes/static/links. Maven runs it (generate-resources).
set -eu
cd "$(dirname "$0")/.."
out=target/classes/static/links
[ -f "$out/.done" ] && exit 0
[ -d node_modules ] || npm ci --no-audit --no-fund --ignore-scripts >/dev/null
m=node_modules
mkdir -p $out/jquery $out/vue $out/element-ui $out/axios $out/layer $out/viewer $out/pdf $out/office $out/luckysheet
cp $m/@babel/polyfill/dist/polyfill.min.js $out/
cp $m/jquery/dist/jquery.min.js $out/jquery/jquery-3.5.1.min.js
cp $m/vue/dist/vue.min.js $out/vue/
cp $m/element-ui/lib/index.js $out/element-ui/
cp -r $m/element-ui/lib/theme-chalk $out/element-ui/theme
cp $m/axios/dist/axios.min.js $out/axios/
cp $m/layui-layer/dist/layer.js $m/layui-layer/layer.css $m/layui-layer/*.png $m/layui-layer/*.gif $out/layer/
cp $m/viewerjs/dist/viewer.min.js $m/viewerjs/dist/viewer.min.css $out/viewer/
cp $m/pdfjs-dist/build/pdf.min.js $m/pdfjs-dist/build/pdf.worker.min.js $m/pdfobject/pdfobject.min.js $out/pdf/
cp $m/mammoth/mammoth.browser.min.js $out/office/
cp -r $m/luckysheet/dist/plugins $m/luckysheet/dist/css $m/luckysheet/dist/assets $m/luckysheet/dist/fonts $out/luckysheet/
cp $m/luckysheet/dist/luckysheet.umd.js $m/luckyexcel/dist/luckyexcel.umd.js $out/luckysheet/
touch $out/.done
