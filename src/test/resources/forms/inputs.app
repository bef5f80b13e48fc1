app,id:Inputs,desc:"Inputs",start:s1
start,id:s1,next:e~c1
cform,id:c1,fid:F1,next:e~x0
exit,id:x0

app,id:F1,start:Form
form,id:Form,desc:"Main",Title:"\"Inputs\"",sg:"360x640"
more,ctrl:txt,id:Code,l:10,t:10,w:200,h:40,is:,ht:"\"Code\""
