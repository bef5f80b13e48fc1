app,id:Export,desc:"Export",start:s1
start,id:s1,next:e~c1
cform,id:c1,fid:F1,next:e~x0
exit,id:x0

app,id:F1,start:Form
form,id:Form,desc:"Main",Title:"\"Export\"",sg:"360x640"
more,ctrl:lbl,id:Out,l:10,t:10,w:200,h:40
more,ctrl:btn,id:Go,l:10,t:60,w:200,h:40,txt:"\"Go\""
sub,id:Go_Press,next:e~t1
tocsv,id:t1,next:e~t2,unsup:e~a1
fromcsv,id:t2,next:e~t3,unsup:e~a2
capi,id:t3,next:e~x1,unsup:e~a3
assign,id:a1,t:Out.Text,s:"\"no CSV export\"",next:e~t2
assign,id:a2,t:Out.Text,s:"Out.Text + \", no CSV import\"",next:e~t3
assign,id:a3,t:Out.Text,s:"Out.Text + \", no custom API\"",next:e~x1
exsr,id:x1
