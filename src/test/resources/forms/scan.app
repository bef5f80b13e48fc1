app,id:Scan,desc:"Scan",start:s1
start,id:s1,next:e~c1
cform,id:c1,fid:F1,next:e~x0
exit,id:x0

app,id:F1,start:Form
form,id:Form,desc:"Main",Title:"\"Scan\"",sg:"360x640"
more,ctrl:txt,id:Code,l:10,t:10,w:200,h:40
more,ctrl:lbl,id:Seen,l:10,t:60,w:200,h:40
more,ctrl:sig,id:Pad,l:10,t:110,w:300,h:100,fn:"\"pad.png\""
sub,id:Code_Scanned,next:e~a1
assign,id:a1,t:Seen.Text,s:"\"Item \" + Code.Text",next:e~x1
exsr,id:x1
sub,id:Pad_Changed,next:e~a2
assign,id:a2,t:Seen.Text,s:"\"Signed\"",next:e~x2
exsr,id:x2
