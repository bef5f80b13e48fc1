app,id:Files,desc:"Files",start:s1
start,id:s1,next:e~c1
cform,id:c1,fid:F1,next:e~x0
exit,id:x0

app,id:F1,start:Form
form,id:Form,desc:"Main",Title:"\"Files\"",sg:"360x640"
more,ctrl:txt,id:Src,l:10,t:10,w:200,h:40
more,ctrl:txt,id:Dst,l:10,t:60,w:200,h:40
more,ctrl:lbl,id:Out,l:10,t:110,w:200,h:40
more,ctrl:btn,id:Move,l:10,t:160,w:200,h:40,txt:"\"Move\""
more,ctrl:btn,id:Open,l:10,t:210,w:200,h:40,txt:"\"Open\""
more,ctrl:btn,id:Del,l:10,t:260,w:200,h:40,txt:"\"Delete\""
more,ctrl:btn,id:Get,l:10,t:310,w:200,h:40,txt:"\"Get\""
more,ctrl:btn,id:Send,l:10,t:360,w:200,h:40,txt:"\"Send\""
sub,id:Move_Press,next:e~m1
mvfile,id:m1,sfpth:"Src.Text",dfpth:"Dst.Text",next:e~m2
assign,id:m2,t:Out.Text,s:"Format(FileExists(Src.Text) + 2 * FileExists(Dst.Text))",next:e~x1
exsr,id:x1
sub,id:Open_Press,next:e~o1
opfile,id:o1,dir:"Dst.Text",next:e~o2,errnext:e~o3
assign,id:o2,t:Out.Text,s:"\"opened\"",next:e~x2
assign,id:o3,t:Out.Text,s:"\"not opened\"",next:e~x2
exsr,id:x2
sub,id:Del_Press,next:e~d1
delfile,id:d1,fn:"Dst.Text",next:e~d2
assign,id:d2,t:Out.Text,s:"Format(FileExists(Dst.Text))",next:e~x3
exsr,id:x3
sub,id:Get_Press,next:e~g1
getfile,id:g1,sfpth:"\"OrderEntry.html\"",dfpth:"Src.Text",next:e~g2,errnext:e~g3
assign,id:g2,t:Out.Text,s:"Format(FileExists(Src.Text))",next:e~x4
assign,id:g3,t:Out.Text,s:"@_LastErrorMessage",next:e~x4
exsr,id:x4
sub,id:Send_Press,next:e~f1
sdfl,id:f1,dir:"Dst.Text",next:e~f2,errnext:e~f3
assign,id:f2,t:Out.Text,s:"\"sent\"",next:e~x5
assign,id:f3,t:Out.Text,s:"@_LastErrorMessage",next:e~x5
exsr,id:x5
