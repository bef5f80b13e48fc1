app,id:Notify,desc:"Notify",start:s1
start,id:s1,next:e~c1
cform,id:c1,fid:F1,next:e~x0
exit,id:x0

app,id:F1,start:Form
form,id:Form,desc:"Main",Title:"\"Notify\"",sg:"360x640"
more,ctrl:txt,id:To,l:10,t:10,w:200,h:40
more,ctrl:lbl,id:Out,l:10,t:60,w:200,h:40
more,ctrl:btn,id:Send,l:10,t:110,w:200,h:40,txt:"\"Send\""
more,ctrl:txt,id:Mid,l:10,t:160,w:200,h:40
more,ctrl:btn,id:Read,l:10,t:210,w:200,h:40,txt:"\"Read\""
sub,id:Send_Press,next:e~n1
sndnot,id:n1,to:"To.Text",subj:"\"Stock low\"",body:"\"Pears: 3 left\"",hp:y,next:e~n2,errnext:e~n3
assign,id:n2,t:Out.Text,s:"\"sent\"",next:e~x1
assign,id:n3,t:Out.Text,s:"@_LastErrorMessage",next:e~x1
exsr,id:x1
sub,id:Read_Press,next:e~r1
marknot,id:r1,mid:"Mid.Text",st:R,next:e~r2,errnext:e~r3
assign,id:r2,t:Out.Text,s:"\"read\"",next:e~x2
assign,id:r3,t:Out.Text,s:"@_LastErrorMessage",next:e~x2
exsr,id:x2
