app,id:Help,desc:"Help",start:s1
start,id:s1,next:e~c1
cform,id:c1,fid:F1,next:e~x0
exit,id:x0

app,id:F1,start:Form
form,id:Form,desc:"Main",Title:"\"Help\"",sg:"360x640"
more,ctrl:txt,id:Topic,l:10,t:10,w:200,h:40
more,ctrl:lbl,id:Out,l:10,t:60,w:200,h:40
more,ctrl:btn,id:Show,l:10,t:110,w:200,h:40,txt:"\"Help\""
sub,id:Show_Press,next:e~h1
hurl,id:h1,url:"Topic.Text",next:e~h2,errnext:e~h3
assign,id:h2,t:Out.Text,s:"\"shown\"",next:e~x1
assign,id:h3,t:Out.Text,s:"\"no help\"",next:e~x1
exsr,id:x1
