app,id:Inputs,desc:"Inputs",start:s1
start,id:s1,next:e~c1
cform,id:c1,fid:F1,next:e~x0
exit,id:x0

app,id:F1,start:Form
form,id:Form,desc:"Main",Title:"\"Inputs\"",sg:"360x640"
more,ctrl:txt,id:Code,l:10,t:10,w:200,h:40,is:,ht:"\"Code\""
more,ctrl:chk,id:Hid,l:10,t:60,w:200,h:40,txt:"\"Hid\"",v:n
more,ctrl:btn,id:Off,l:10,t:110,w:200,h:40,txt:"\"Off\"",e:n
more,ctrl:chk,id:Box,l:10,t:160,w:200,h:40,txt:"\"Box\"",chk:y
more,ctrl:lbl,id:Seen,l:10,t:210,w:200,h:40
more,ctrl:btn,id:Go,l:10,t:260,w:200,h:40,txt:"\"Go\""
sub,id:Box_Changed,next:e~a1
assign,id:a1,t:Seen.Text,s:"Seen.Text + \"c\"",next:e~x1
exsr,id:x1
sub,id:Go_Press,next:e~a2
assign,id:a2,t:Seen.Text,s:"Seen.Text + \"g\"",next:e~x2
exsr,id:x2
