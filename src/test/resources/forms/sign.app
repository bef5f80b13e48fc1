app,id:Sign,desc:"Sign",start:s1
start,id:s1,next:e~c1
cform,id:c1,fid:F1,next:e~x0
exit,id:x0

app,id:F1,start:Form
form,id:Form,desc:"Main",Title:"\"Sign\"",sg:"360x640"
more,ctrl:lbl,id:Done,l:10,t:10,w:200,h:40
more,ctrl:btn,id:Sign,l:10,t:60,w:200,h:40,txt:"\"Sign\""
sub,id:Sign_Press,next:e~g1
sig,id:g1,fn:"\"order7\"",d1:"\"Order 7\"",d2:"\"alice\"",next:e~w1,cb:e~x1
wrtsig,id:w1,src:g1,dir:"\"sigs\"",next:e~n1
sndsig,id:n1,src:g1,anon:Y,next:e~a1,errnext:e~x1
assign,id:a1,t:Done.Text,s:"\"Sent\"",next:e~x1
exsr,id:x1
