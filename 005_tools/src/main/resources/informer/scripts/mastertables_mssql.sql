CREATE TABLE israwschemaversion (
    schemaversion INTEGER NOT NULL,
    tableset VARCHAR(30) NOT NULL,
    infversion VARCHAR(30),
    status VARCHAR(20) NOT NULL
);
