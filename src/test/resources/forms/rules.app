app,id:Rules,desc:"Rules",start:s1
start,id:s1,next:e~c1
cform,id:c1,fid:F1,next:e~x0
exit,id:x0

app,id:F1,start:Form
form,id:Form,desc:"Main",Title:"\"Rules\"",sg:"360x640"
more,ctrl:txt,id:Qty,l:10,t:10,w:200,h:40
more,ctrl:lbl,id:Out,l:10,t:60,w:200,h:40
more,ctrl:btn,id:Go,l:10,t:110,w:200,h:40,txt:"\"Go\""
sub,id:Go_Press,next:e~b1
cbr,id:b1,brid:Discount,parm:Qty;Val(Qty.Text),next:e~a3
more,rcl:n~Big;t~a1
more,rcl:n~Small;t~a2
assign,id:a1,t:Out.Text,s:"\"10% off\"",next:e~x1
assign,id:a2,t:Out.Text,s:"\"full price\"",next:e~x1
assign,id:a3,t:Out.Text,s:"\"no rule\"",next:e~x1
exsr,id:x1

app,id:Discount,start:BusinessRule,parm:n~Qty;t~n;d~i
rule,id:BusinessRule
brdt,id:Table,next:e~i1
if,id:i1,cond:"Qty >= 10",true:e~r1,false:e~r2
exss,id:r1,rc:"\"Big\""
exss,id:r2,rc:"\"Small\""
