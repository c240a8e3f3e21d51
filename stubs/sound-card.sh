#!/bin/sh
# Stand-in for a sound card: PulseAudio's null sink "radio", from Debian's packages. Its monitor is
# the default source, which Java Sound reaches through ALSA's default device ("default [default]"
# in the Sound device menu). Audio played into the sink with paplay is what the program captures:
#   paplay -d radio navtex.wav    or    paplay -d radio --raw --rate=11025 --channels=1 navtex.raw
set -e
missing=""
for package in pulseaudio pulseaudio-utils libasound2-plugins; do
  dpkg -s "$package" >/dev/null 2>&1 || missing="$missing $package"
done
if [ -n "$missing" ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $missing
fi
if ! pactl info >/dev/null 2>&1; then
  pulseaudio -n --daemonize=yes --exit-idle-time=-1 --load=module-native-protocol-unix
  sleep 1
fi
pactl list short sinks | grep -q radio || pactl load-module module-null-sink sink_name=radio >/dev/null
pactl set-default-sink radio
pactl set-default-source radio.monitor
echo "sound card stand-in running: play into the sink with  paplay -d radio FILE"
