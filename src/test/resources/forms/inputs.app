app,id:Inputs,desc:"Inputs",start:s1
start,id:s1,next:e~c1
cform,id:c1,fid:F1,next:e~x0
exit,id:x0

app,id:F1,start:Form
form,id:Form,desc:"Main",Title:"\"Inputs\"",sg:"360x640"
more,ctrl:txt,id:Code,l:10,t:10,w:200,h:40,is:,ht:"\"Code\""
more,ctrl:chk,id:Hid,l:10,t:60,w:200,h:40,txt:"\"Hid\"",v:n
more,ctrl:btn,id:Off,l:10,t:110,w:200,h:40,txt:"\"Off\"",e:n
