app,id:Print,desc:"Print",start:s1
start,id:s1,next:e~c1
cform,id:c1,fid:F1,next:e~x0
exit,id:x0

app,id:F1,start:Form
form,id:Form,desc:"Main",Title:"\"Print\"",sg:"360x640"
more,ctrl:txt,id:Item,l:10,t:10,w:200,h:40
more,ctrl:lbl,id:Out,l:10,t:60,w:200,h:40
more,ctrl:btn,id:Print,l:10,t:110,w:200,h:40,txt:"\"Print\""
sub,id:Print_Press,next:e~g1
grf,id:g1,fid:"\"label\"",next:e~p1,errnext:e~p3
dprt,id:p1,pf:"\"label.zpl\"",nc:"2",next:e~p2,errnext:e~p3,unsup:e~p4
more,pn:"\"$Item$\"",pv:"Item.Text"
assign,id:p2,t:Out.Text,s:"\"printed\"",next:e~x1
assign,id:p3,t:Out.Text,s:"@_LastErrorMessage",next:e~x1
assign,id:p4,t:Out.Text,s:"\"no printer\"",next:e~x1
exsr,id:x1
