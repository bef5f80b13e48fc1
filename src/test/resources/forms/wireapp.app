app,id:WireApp,desc:"WireApp",start:s1
start,id:s1,next:e~c1
cform,id:c1,fid:F1,next:e~x0
exit,id:x0

app,id:F1,start:Form
form,id:Form,desc:"Main",Title:"\"Wire\"",sg:"360x640"
more,ctrl:btn,id:Show,l:10,t:10,w:200,h:40,txt:"\"Show\""
sub,id:Show_Press,next:e~w1
cwire,id:w1,wid:W1,next:e~x1
exsr,id:x1

app,id:W1,start:Wire
wire,id:Wire,wid:main
sub,id:Wire_Done,next:e~x2
exsr,id:x2
sub,id:Wire_Ask,next:e~x3
exsr,id:x3
sub,id:Wire_Quit,next:e~xs
exss,id:xs
sub,id:Wire_Load_extra,next:e~Msg
var,id:Msg,type:s,next:e~a1
assign,id:a1,t:Msg,s:"\"loaded\"",next:e~x4
exsr,id:x4
