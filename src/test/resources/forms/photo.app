app,id:Photo,desc:"Photo",start:s1
start,id:s1,next:e~c1
cform,id:c1,fid:F1,next:e~x0
exit,id:x0

app,id:F1,start:Form
form,id:Form,desc:"Main",Title:"\"Photo\"",sg:"360x640"
more,ctrl:lbl,id:Done,l:10,t:10,w:200,h:40
more,ctrl:btn,id:Shoot,l:10,t:60,w:200,h:40,txt:"\"Shoot\""
sub,id:Shoot_Press,next:e~p1
cimg,id:p1,fn:"\"photo3.jpg\"",iso:c,next:e~a1,cb:e~x1,errnext:e~x1
assign,id:a1,t:Done.Text,s:"\"Saved\"",next:e~x1
exsr,id:x1
