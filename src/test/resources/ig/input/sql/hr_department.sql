create
table "DEPARTMENT" (
    id number(10) not null,
    label varchar2(100) not null,
    budget number(12, 2)
);
comment on column "DEPARTMENT".id is 'Department identifier';
comment on column "DEPARTMENT".label is 'Department label';
