-- each directive guards the statements up to its #endIf
#skipCreateExistingTables
#skipCreateExistingColumns
CREATE TABLE A (
    ID INT NOT NULL, -- key
    NAME VARCHAR(20),
    expiryTime TIMESTAMP
);
CREATE /*SYNCHRONIZED*/ TABLE B (
    NOTE VARCHAR(10) /*MODIFIABLE*/,
    N INT /*SPARSE*/
);
#ifDatabaseType derby
CREATE TABLE D (ID INT);
#endIf
#ifTableMissing A
CREATE TABLE E (ID INT);
#endIf
#ifColumnExists A NAME
alter table B add EXTRA INT;
#endIf
#ifColumnMissing A NAME
CREATE TABLE F (ID INT);
#endIf
CREATE INDEX IX_A ON A (NAME);
