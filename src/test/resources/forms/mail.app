app,id:Mail,desc:"Mail",start:s1
start,id:s1,next:e~c1
cform,id:c1,fid:F1,next:e~x0
exit,id:x0

app,id:F1,start:Form
form,id:Form,desc:"Main",Title:"\"Mail\"",sg:"360x640"
more,ctrl:txt,id:To,l:10,t:10,w:200,h:40
more,ctrl:txt,id:Body,l:10,t:60,w:200,h:40
more,ctrl:lbl,id:Out,l:10,t:110,w:200,h:40
more,ctrl:btn,id:Send,l:10,t:160,w:200,h:40,txt:"\"Send\""
more,ctrl:btn,id:Note,l:10,t:210,w:200,h:40,txt:"\"Note\""
sub,id:Send_Press,next:e~m1
email,id:m1,mto:"To.Text",msubj:"\"Order confirmed\"",mbody:"Body.Text",msi:y,next:e~m2,errnext:e~m3
assign,id:m2,t:Out.Text,s:"\"sent\"",next:e~x1
assign,id:m3,t:Out.Text,s:"@_LastErrorMessage",next:e~x1
exsr,id:x1
sub,id:Note_Press,next:e~n1
email,id:n1,mto:"To.Text",mbody:"Body.Text",next:e~n2,errnext:e~n3
assign,id:n2,t:Out.Text,s:"\"queued\"",next:e~x2
assign,id:n3,t:Out.Text,s:"@_LastErrorMessage",next:e~x2
exsr,id:x2
