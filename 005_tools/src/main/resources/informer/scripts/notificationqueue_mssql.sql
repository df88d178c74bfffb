CREATE TABLE israwnotificationqueue (
    id BIGINT NOT NULL PRIMARY KEY,
    payload NVARCHAR(MAX),
    status VARCHAR(20),
    created DATETIME2 DEFAULT CURRENT_TIMESTAMP
);
