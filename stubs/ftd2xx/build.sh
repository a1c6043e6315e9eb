#!/bin/sh
# Builds the stand-in libftd2xx (ftd2xx.c) where FTD2xxJ looks for its native library:
# natives/linux-<JNA arch>/libftd2xx.so under the class output folder given as $1.
set -e
case "$(uname -m)" in
    x86_64) arch=x86-64 ;;
    i?86) arch=x86 ;;
    *) arch=$(uname -m) ;;
esac
mkdir -p "$1/natives/linux-$arch"
gcc -shared -fPIC -O2 -o "$1/natives/linux-$arch/libftd2xx.so" "$(dirname "$0")/ftd2xx.c"
