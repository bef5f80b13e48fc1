app,id:Move,desc:"Move",start:s1
start,id:s1,next:e~c1
cform,id:c1,fid:F1,next:e~x0
exit,id:x0

app,id:F1,start:Form
form,id:Form,desc:"Main",Title:"\"Move\"",sg:"360x640"
more,ctrl:lbl,id:Box,l:10,t:10,w:200,h:40
more,ctrl:btn,id:Go,l:10,t:60,w:200,h:40,txt:"\"Go\""
sub,id:Go_Press,next:e~m1
animate,id:m1,dur:1,t:Box.Left,s:"80",next:e~x1
exsr,id:x1
