app,id:Where,desc:"Where",start:s1
start,id:s1,next:e~c1
cform,id:c1,fid:F1,next:e~x0
exit,id:x0

app,id:F1,start:Form
form,id:Form,desc:"Main",Title:"\"Where\"",sg:"360x640"
more,ctrl:lbl,id:Out,l:10,t:10,w:200,h:40
more,ctrl:btn,id:Fix,l:10,t:60,w:200,h:40,txt:"\"Fix\""
sub,id:Fix_Press,next:e~g1
gps,id:g1,ti:30,ac:2,next:e~g2,cancel:e~g3,tib:e~g4,errnext:e~g4
assign,id:g2,t:Out.Text,s:"Format(@_Location.Latitude) + \" \" + Format(@_Location.Longitude)",next:e~x1
assign,id:g3,t:Out.Text,s:"\"cancelled\"",next:e~x1
assign,id:g4,t:Out.Text,s:"\"no fix\"",next:e~x1
exsr,id:x1
