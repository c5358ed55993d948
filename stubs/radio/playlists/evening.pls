[playlist]
File1=../files/dusk_walk.wav
Title1=Dusk Walk
Length1=2
File2=../files/lantern_light.wav
Title2=Lantern Light
Length2=2
NumberOfEntries=2
Version=2
