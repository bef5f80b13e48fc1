app,id:Sql,desc:"Sql",start:s1
start,id:s1,next:e~c1
cform,id:c1,fid:F1,next:e~x0
exit,id:x0

app,id:F1,start:Form
form,id:Form,desc:"Main",Title:"\"Sql\"",sg:"360x640"
more,ctrl:txt,id:Item,l:10,t:10,w:200,h:40
more,ctrl:lbl,id:Out,l:10,t:60,w:200,h:40
more,ctrl:btn,id:Sync,l:10,t:110,w:200,h:40,txt:"\"Sync\""
more,ctrl:btn,id:Add,l:10,t:160,w:200,h:40,txt:"\"Add\""
more,ctrl:btn,id:Upd,l:10,t:210,w:200,h:40,txt:"\"Update\""
more,ctrl:btn,id:List,l:10,t:260,w:200,h:40,txt:"\"List\""
more,ctrl:btn,id:Pull,l:10,t:310,w:200,h:40,txt:"\"Pull\""
sub,id:Sync_Press,next:e~y1
syncdb,id:y1,diff:y,next:e~y2,errnext:e~y9
sql,id:y2,st:"CREATE TABLE items (name TEXT)",next:e~y3,errnext:e~y9
assign,id:y3,t:Out.Text,s:"\"ready\"",next:e~x1
assign,id:y9,t:Out.Text,s:"@_LastErrorMessage",next:e~x1
exsr,id:x1
sub,id:Add_Press,next:e~N
var,id:N,type:n,next:e~q1
sql,id:q1,st:"INSERT INTO items (name) VALUES (@)",prm:"Item.Text",cv:N,next:e~q2,errnext:e~q9
assign,id:q2,t:Out.Text,s:"Format(N)",next:e~x2
assign,id:q9,t:Out.Text,s:"@_LastErrorMessage",next:e~x2
exsr,id:x2
sub,id:Upd_Press,next:e~u1
sql,id:u1,st:"UPDATE items SET name = @ WHERE name = @",prm:"Item.Text";"\"apple\"",cv:N,next:e~u2,errnext:e~u9
assign,id:u2,t:Out.Text,s:"Format(N)",next:e~x3
assign,id:u9,t:Out.Text,s:"@_LastErrorMessage",next:e~x3
exsr,id:x3
sub,id:List_Press,next:e~D1
down,id:D1,fld:n=name~t=s~l=10,tn:items,sf:name,next:e~l1,nodnext:e~l3,errnext:e~l9
reccnt,id:l1,ds:D1,cv:N,next:e~l2
recnext,id:l2,ds:D1,c:b,next:e~l4,nodnext:e~l3
assign,id:l4,t:Out.Text,s:"Format(N) + \" \" + Trim(D1.name)",next:e~x4
assign,id:l3,t:Out.Text,s:"\"none\"",next:e~x4
assign,id:l9,t:Out.Text,s:"@_LastErrorMessage",next:e~x4
exsr,id:x4
sub,id:Pull_Press,next:e~p1
syncdb,id:p1,next:e~D2,errnext:e~p9
down,id:D2,fld:n=name~t=s~l=10,tn:products,sf:name,next:e~p2,nodnext:e~p8,errnext:e~p9
reccnt,id:p2,ds:D2,cv:N,next:e~p3
recnext,id:p3,ds:D2,c:b,next:e~p4,nodnext:e~p8
assign,id:p4,t:Out.Text,s:"Format(N) + \" \" + Trim(D2.name)",next:e~x5
assign,id:p8,t:Out.Text,s:"\"none\"",next:e~x5
assign,id:p9,t:Out.Text,s:"@_LastErrorMessage",next:e~x5
exsr,id:x5
