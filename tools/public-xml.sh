#!/usr/bin/env bash
# Writes res/values/public.xml: every resource that res/ defines and com.quararex.tuita.R names,
# pinned to its id in R.java, so that aapt gives the packed resources the ids the code was built with.
# Run from the project's root (the build does, before aapt).
set -euo pipefail
R=src/main/java/com/quararex/tuita/R.java
OUT=res/values/public.xml
defined=$(mktemp)
{
  for f in res/*/*; do
    dir=$(basename "$(dirname "$f")"); type=${dir%%-*}; base=$(basename "$f")
    [ "$type" = values ] && continue
    echo "$type ${base%%.*}"
  done
  for f in res/values*/*.xml; do
    [ "$(basename "$f")" = public.xml ] && continue
    grep -oE '<(string|color|dimen|style|string-array|integer-array|array|bool|integer|attr)[[:space:]][^>]*name="[^"]+"' "$f" \
      | sed -E 's/^<([a-z-]+).*name="([^"]+)"/\1 \2/; s/^(string-array|integer-array) /array /' || true
    grep -oE '<item[^>]*type="id"[^>]*>' "$f" | grep -oE 'name="[^"]+"' | sed -E 's/name="([^"]+)"/id \1/' || true
  done
  grep -rhoE '@\+id/[A-Za-z0-9_]+' res 2>/dev/null | sed 's#@+id/#id #' || true
} | sort -u > "$defined"
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<!-- Written by tools/public-xml.sh from R.java; do not edit. -->'
  echo '<resources>'
  awk 'NR==FNR { def[$1" "$2]=1; next }
       /static final class/ { t=$0; sub(/.*class /,"",t); sub(/ .*/,"",t); next }
       /static final int [A-Za-z0-9_]+=0x7f/ {
         s=$0; sub(/.*int /,"",s); split(s,a,"="); id=a[2]; sub(/;.*/,"",id)
         if (def[t" "a[1]]) printf "    <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", t, a[1], id }' "$defined" "$R"
  echo '</resources>'
} > "$OUT"
rm -f "$defined"
