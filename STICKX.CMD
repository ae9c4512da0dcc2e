@echo off
rem Starts Stick with Administrator permission (WEngine needs it on Windows 7 and later): keep it beside stick.jar
powershell -NoProfile -Command "Start-Process java -ArgumentList '-jar \"%~dp0stick.jar\" elevated' -WorkingDirectory '%~dp0' -Verb RunAs"
